/*
 * Covers registration from the launcher and editing one's own profile. Onboarding is reached the
 * way the app reaches it: from the intent the chats screen starts for an unregistered user.
 * Registration and profile saves go through Api to AppServer, and are checked both in Store and on
 * the server with Api.me. The photo is set through a simulated image pick whose content is a real
 * PNG.
 */
package online.evrania.tetekelly

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OnboardingProfileTest : AppTest() {

    private fun onboarding(): Activity {
        // The launcher is only created, not resumed, because for an unregistered user it finishes
        // in onCreate and leaves the onboarding intent behind to replay.
        val launcher = Robolectric.buildActivity(ChatsActivity::class.java).create().get()
        return Robolectric.buildActivity(OnboardingActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
    }

    @Test fun newUserRegistersFromTheLauncherAndSeesTheGreeting() {
        // A suffix from 0 to 999, taken from the clock, varies the phone between runs.
        val phone = "+263771000" + System.nanoTime() % 1000
        val screen = onboarding()
        screen.findViewById<EditText>(R.id.nameInput).setText("Nyasha")
        screen.findViewById<EditText>(R.id.phoneInput).setText(phone)
        screen.findViewById<TextView>(R.id.startBtn).performClick()
        var next: Intent? = null
        waitUntil { next = nextStarted(); next != null }
        assertEquals(ChatsActivity::class.java.name, next!!.component!!.className)
        assertTrue(screen.isFinishing)
        assertEquals(phone, Store.phone(app))
        assertEquals("Nyasha", Api.me(phone).first.name)

        val chats = Robolectric.buildActivity(ChatsActivity::class.java, next).setup().get()
        val row = rows(chats.findViewById(R.id.recycler))[0]
        assertEquals("Tete Kelly", row.findViewById<TextView>(R.id.title).text.toString())
        // The subtitle is the greeting the server returns on register, which begins with the new
        // member's name.
        assertTrue(row.findViewById<TextView>(R.id.subtitle).text.startsWith("Makadii Nyasha"))
    }

    @Test fun emptyFieldsAreRefused() {
        val screen = onboarding()
        screen.findViewById<EditText>(R.id.nameInput).setText("Nyasha")
        // The phone field is left empty, so the click is refused.
        screen.findViewById<TextView>(R.id.startBtn).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Enter your name and phone number", ShadowToast.getTextOfLatestToast())
        assertFalse(Store.isRegistered(app))
        assertNull(nextStarted())
    }

    @Test fun profileIsLoadedEditedSavedAndGetsAPhoto() {
        val phone = member("Tendai", login = true)
        Api.updateProfile(phone, "Tendai", "male", "29", "Football")
        val screen = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val age = screen.findViewById<EditText>(R.id.age)
        // The form is filled from the server asynchronously.
        waitUntil { age.text.toString() == "29" }
        assertEquals("male", screen.findViewById<EditText>(R.id.gender).text.toString())

        screen.findViewById<EditText>(R.id.name).setText("Tendai M")
        screen.findViewById<EditText>(R.id.bio).setText("Football and music")
        screen.findViewById<TextView>(R.id.saveBtn).performClick()
        // Waits for the saved name to reach Store before reading the server's copy.
        waitUntil { Store.name(app) == "Tendai M" }
        val saved = Api.me(phone).first
        assertEquals("Tendai M" to "Football and music", saved.name to saved.bio)

        val photo = screen.findViewById<ImageView>(R.id.photo)
        // Starts the image picker for a result, which pickImage answers.
        photo.performClick()
        pickImage(screen, Uri.parse("content://online.evrania.tetekelly.test/picked/7"))
        // The tag holds the photo URL once the upload has been stored and loaded.
        waitUntil { photo.tag != null }
        val url = Api.mediaUrl(Api.me(phone).first.photo)
        assertEquals(url, photo.tag)

        screen.findViewById<TextView>(R.id.groupsBtn).performClick()
        assertEquals(GroupsActivity::class.java.name, nextStarted().component!!.className)
    }
}
