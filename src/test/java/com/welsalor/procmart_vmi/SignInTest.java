/*
 * Robolectric tests that drive the sign-in screens through a Device, which starts the activities,
 * reads their views as text and takes taps and typing. Each test builds its own Device, mostly
 * through Session helpers, and then checks the text on screen, the errors on the fields or the
 * activity on top. Some results come only after the main looper has run, such as sign-in failures
 * and the backend's answers. Those checks go through waitFor, which keeps stepping until the
 * condition holds or ten seconds pass.
 */
package com.welsalor.procmart_vmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.welsalor.procmart_vmi.host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInOpensDashboardAndSignOutAsksForANumberAgain() throws Exception {
        Device device = Session.signIn(Session.ENGINEER);
        String screen = device.screen();
        assertTrue(screen, screen.contains("Welcome! Asha Rao"));
        assertTrue(screen, screen.contains("registered as Engineer for AcmeCorp"));
        assertNotNull(device.find("View Past Orders", 1));
        // The client picker must be hidden for this user. It is read with findViewById because
        // find only walks visible views and would give null for it.
        assertEquals(View.GONE, device.top().findViewById(R.id.spinnerClientList).getVisibility());

        device.tap("sign_out");
        assertTrue(device.top() instanceof LoginInitiate);
        // A fresh launch must stay on LoginInitiate, whereas a stored user_id sends it straight to
        // Dashboard, as the next test shows.
        assertTrue(device.launch(LoginInitiate.class) instanceof LoginInitiate);
        assertNotNull(device.find("spinnerCountries", 1));
        assertNotNull(device.find("editTextPhone", 1));
        assertNotNull(device.find("buttonContinue", 1));
    }

    @Test
    public void aStoredUserIdGoesStraightToDashboard() throws Exception {
        Device device = new Device();
        // The user_id is written before the launch, so it is already there when LoginInitiate
        // first checks for it.
        new TinyDB(device.app).putString("user_id", "+919876543210");
        device.launch(LoginInitiate.class);
        assertTrue(device.top() instanceof Dashboard);
    }

    @Test
    public void shortNumbersAndCodesAreRefused() throws Exception {
        Device device = Session.enterNumber("987654321");
        assertEquals("Valid number is required", ((EditText) device.find("editTextPhone", 1)).getError());

        device.type("editTextPhone", Session.ENGINEER);
        device.tap("buttonContinue");
        // Five digits must get a different error from the wrong six-digit code in the next test.
        device.type("editTextCode", "12345");
        device.tap("buttonSignIn");
        assertEquals("Enter code...", ((EditText) device.find("editTextCode", 1)).getError());
    }

    @Test
    public void aWrongCodeIsInvalid() throws Exception {
        Device device = Session.enterNumber(Session.ENGINEER);
        // Picks a six-digit code that is sure to differ from the one sent, so the failure never
        // depends on the random code.
        String wrong = Session.sentCode().equals("000000") ? "111111" : "000000";
        device.type("editTextCode", wrong);
        device.tap("buttonSignIn");
        // The error may be set only after the main looper has run, so waitFor steps until it
        // appears.
        assertTrue(device.waitFor(() -> "Invalid code.".equals(String.valueOf(((EditText) device.find("editTextCode", 1)).getError()))));
        assertTrue(device.top() instanceof LoginVerify);

        // A number whose verification fails gets no code, so any code is invalid.
        Device unsent = Session.enterNumber("98765-43210");
        unsent.type("editTextCode", "123456");
        unsent.tap("buttonSignIn");
        assertEquals("Invalid code.", String.valueOf(((EditText) unsent.find("editTextCode", 1)).getError()));
    }

    @Test
    public void anUnknownUserReturnsToLoginInitiate() throws Exception {
        // The code typed is the one sent, so only the user lookup against the backend can turn
        // this number away; waitFor gives its answer time to arrive.
        Device device = Session.enterNumber("1112223334");
        device.type("editTextCode", Session.sentCode());
        device.tap("buttonSignIn");
        assertTrue(device.waitFor(() -> device.top() instanceof LoginInitiate));
        assertTrue(device.screen().contains("toast: User Not Found!"));
    }

    @Test
    public void withoutANetworkTheNoNetworkDialogShows() throws Exception {
        Device device = new Device();
        device.launch(LoginInitiate.class);
        // The network goes off only after the screen is up, so the Continue tap is the first step
        // to meet it.
        Session.networkOff(device.app);
        device.type("editTextPhone", Session.ENGINEER);
        device.tap("buttonContinue");
        assertTrue(device.screen().contains("No Network Found!"));
        assertTrue(device.top() instanceof LoginInitiate);
    }
}
