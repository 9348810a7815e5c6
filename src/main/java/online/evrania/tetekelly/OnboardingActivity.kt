/*
 * Registers a new user. Name and phone must both be non-blank after trimming; the server call runs
 * on a worker thread. Only on success, back on the main thread, is the returned greeting stored as
 * the first assistant message, the user saved, the signal service started and the chats screen
 * opened in place of this one.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

/** Registration: name and phone, then the greeting opens the Tete Kelly history. */
class OnboardingActivity : Activity() {

    private val main = Handler(Looper.getMainLooper())

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        setContentView(R.layout.activity_onboarding)
        val nameInput = findViewById<EditText>(R.id.nameInput)
        val phoneInput = findViewById<EditText>(R.id.phoneInput)
        val startBtn = findViewById<Button>(R.id.startBtn)
        startBtn.setOnClickListener {
            val name = nameInput.text.toString().trim()
            val phone = phoneInput.text.toString().trim()
            if (name.isEmpty() || phone.isEmpty()) { toast("Enter your name and phone number"); return@setOnClickListener }
            // Disabled while the request runs so a second tap cannot register twice; only a
            // failure enables it again.
            startBtn.isEnabled = false
            Thread {
                try {
                    val greeting = Api.register(name, phone)
                    main.post {
                        // The greeting becomes a one-message history that the user did not send.
                        Store.saveAiHistory(this, listOf(Msg(greeting, false)))
                        Store.saveUser(this, name, phone)
                        CallSignalService.start(this)
                        startActivity(Intent(this, ChatsActivity::class.java)); finish()
                    }
                } catch (e: Exception) {
                    main.post { startBtn.isEnabled = true; toast("Couldn't register. Check your connection.") }
                }
            }.start()
        }
    }

    private fun toast(t: String) = Toast.makeText(this, t, Toast.LENGTH_SHORT).show()
}
