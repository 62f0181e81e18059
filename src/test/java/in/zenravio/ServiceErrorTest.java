/*
 * Checks that a login against a service with nothing listening opens the error screen with no
 * ErrorCode extra, and that the login screen then hides its progress view.
 */
package in.zenravio;

import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;

import java.net.ServerSocket;

import org.junit.Test;

import in.zenravio.activities.ErrorActivity;
import in.zenravio.activities.LoginActivity;
import in.zenravio.helpers.ConfigHelper;

public class ServiceErrorTest extends AppTestBase {

    @Test
    public void anUnreachableServiceOpensTheErrorScreen() throws Exception {
        // Binding port 0 takes a free port; closing the socket at the end of the try leaves that
        // port with no listener for the login request.
        try (ServerSocket closed = new ServerSocket(0)) {
            ConfigHelper.DataServiceUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        LoginActivity login = open(LoginActivity.class);
        type(login.findViewById(R.id.firstName), "Meera");
        type(login.findViewById(R.id.lastName), "Iyer");
        type(login.findViewById(R.id.phoneNumber), "9876511111");
        ((ViewGroup) login.findViewById(R.id.centerView)).getChildAt(0).performClick();

        ErrorActivity error = next(ErrorActivity.class);
        assertNull(error.getIntent().getStringExtra("ErrorCode"));
        waitFor(() -> login.findViewById(R.id.progressView).getVisibility() == View.GONE);
    }
}
