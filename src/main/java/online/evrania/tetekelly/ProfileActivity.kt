/*
 * Shows and edits the registered user's own profile. Loading, saving and photo upload each run on
 * a new thread and post their result, or a toast, back through main, where show fills the four
 * text fields and the photo. The phone saved in Store names the member in every server call.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

/** Own profile: shown from the server, edited and saved; also opens Groups and Calls. */
class ProfileActivity : Activity() {

    private val main = Handler(Looper.getMainLooper())
    private lateinit var photo: ImageView
    private lateinit var name: EditText
    private lateinit var gender: EditText
    private lateinit var age: EditText
    private lateinit var bio: EditText

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        // Without a saved phone the screen hands over to onboarding and returns before any layout
        // or loading happens.
        if (!Store.isRegistered(this)) { startActivity(Intent(this, OnboardingActivity::class.java)); finish(); return }
        setContentView(R.layout.activity_profile)
        // Set up here and again in onResume, so the bar is refreshed whenever the screen comes
        // back.
        BottomNav.setup(this, "profile")
        photo = findViewById(R.id.photo); name = findViewById(R.id.name); gender = findViewById(R.id.gender)
        age = findViewById(R.id.age); bio = findViewById(R.id.bio)
        photo.setImageResource(R.drawable.circle_green)
        photo.setOnClickListener { pickImage() }
        findViewById<Button>(R.id.saveBtn).setOnClickListener { save() }
        findViewById<Button>(R.id.groupsBtn).setOnClickListener { startActivity(Intent(this, GroupsActivity::class.java)) }
        findViewById<Button>(R.id.callsBtn).setOnClickListener { startActivity(Intent(this, CallsActivity::class.java)) }
        load()
    }

    override fun onResume() { super.onResume(); BottomNav.setup(this, "profile") }

    /**
     * Matches the picker result in onActivityResult to the request made in pickImage.
     */
    companion object { private const val REQ_PHOTO = 1002 }

    private fun load() {
        val phone = Store.phone(this)
        Thread {
            try {
                // Api.me returns a pair; only the member is shown here.
                val (m, _) = Api.me(phone)
                main.post { show(m) }
            } catch (e: Exception) { main.post { toast("Could not load profile") } }
        }.start()
    }

    private fun show(m: Member) {
        name.setText(m.name); gender.setText(m.gender); age.setText(m.age); bio.setText(m.bio)
        // The green circle is the placeholder while the photo loads and when it has none.
        ImageLoader.load(photo, m.photo, R.drawable.circle_green)
    }

    private fun save() {
        val phone = Store.phone(this)
        val n = name.text.toString().trim()
        val g = gender.text.toString().trim()
        val a = age.text.toString().trim()
        val b = bio.text.toString().trim()
        // Only the name is required; gender, age and bio may be saved empty.
        if (n.isEmpty()) { toast("Enter your name"); return }
        Thread {
            try {
                val m = Api.updateProfile(phone, n, g, a, b)
                // The local name changes only after the server accepts it, and the form is
                // refilled from the server's reply.
                main.post { Store.setName(this, n); show(m); toast("Profile saved") }
            } catch (e: Exception) { main.post { toast("Couldn't save profile") } }
        }.start()
    }

    private fun pickImage() {
        val pick = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply { type = "image/*" }
        @Suppress("DEPRECATION")
        startActivityForResult(pick, REQ_PHOTO)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other requests and a cancelled pick are ignored.
        if (requestCode != REQ_PHOTO || resultCode != RESULT_OK) return
        val uri = data?.data ?: return
        val phone = Store.phone(this)
        // The image is read on the main thread before the upload thread starts; a null stream or
        // any read error leads to the toast below.
        val bytes = try { contentResolver.openInputStream(uri)?.use { it.readBytes() } } catch (e: Exception) { null }
        if (bytes == null) { toast("Couldn't read image"); return }
        Thread {
            try {
                val m = Api.uploadPhoto(phone, bytes)
                // Only the photo is refreshed from the returned member.
                main.post { ImageLoader.load(photo, m.photo, R.drawable.circle_green) }
            } catch (e: Exception) { main.post { toast("Couldn't upload photo") } }
        }.start()
    }

    private fun toast(t: String) = Toast.makeText(this, t, Toast.LENGTH_SHORT).show()
}
