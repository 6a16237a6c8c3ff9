package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A push message that arrives while no form is open is kept, and shown as a notification once a
 * form's script sets the PUSH_NOTIFICATION project parameter; one that arrives while a form is open
 * is shown at once.
 */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest extends DeviceForm {
	// FormRunner's number of setProjectParameter
	static final int SET_PARAMETER = 17;

	@Test
	public void messageKeptWithNoFormIsShownWhenTheScriptAsks() {
		Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(new RemoteMessage("server", "m-1", null,
				new RemoteMessage.Notification("Order 12", "Ready to ship", null, null, "orders", null)));
		sql("DELETE FROM MFACT WHERE ACTIDJ = 1 AND ACTIDC = 3");
		sql("INSERT INTO MFACT (ACTIDJ, ACTIDC, ACTEVN, ACTACT, ACTPAR, ACTORD, ACTIDA) VALUES (1, 3, 'X1', " + SET_PARAMETER
				+ ", 'PUSH_NOTIFICATION|\"1\"', 1, 106)");
		CMyFormDlg form = open();
		view(form, 3).performClick();
		final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
		Notification shown = shadowOf(notifications).getNotification("orders", 0);
		assertEquals("Order 12", shadowOf(shown).getContentTitle().toString());
		assertEquals("Ready to ship", shadowOf(shown).getContentText().toString());
		// shown once: the next setting finds nothing kept
		waitFor(() -> !form.finished);
		notifications.cancelAll();
		view(form, 3).performClick();
		waitFor(() -> !form.finished);
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void messagesArrivingWhileAFormIsOpenAreShown() {
		open();
		final MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
		// the messaging service delivers on its own thread, one message after the other
		new Thread(() -> {
			service.onMessageReceived(new RemoteMessage("server", "m-1", null, new RemoteMessage.Notification("Order 1", "", null, null, "o1", null)));
			service.onMessageReceived(new RemoteMessage("server", "m-2", null, new RemoteMessage.Notification("Order 2", "", null, null, "o2", null)));
		}).start();
		final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).size() == 2);
		assertEquals("Order 2", shadowOf(shadowOf(notifications).getNotification("o2", 0)).getContentTitle().toString());
	}
}
