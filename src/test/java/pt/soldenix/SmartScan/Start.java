package pt.soldenix.SmartScan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.milerel.shadows.ShadowApplicationId;

/**
 * The start command of README: starts KClientDlg under Robolectric as Android starts the launcher, and does the host's
 * part and no more: it starts the activities that the app starts, hands results back to the activity that asked for
 * them, and runs the main looper until the screen stays the same for a while. Then it prints what the screen shows and
 * writes it to target/start.png.
 * <pre>
 * mvn -B test -Dtest=Start [-Dstart.commandline=TEXT] [-Dstart.uri=URI] [-Dstart.kzp=FILE.KZP] [-Dapp.id=pt.soldenix.SmartScan]
 * </pre>
 * start.commandline is the COMMANDLINE extra (a project folder or an import command), start.uri the data URI of a
 * VIEW intent, start.kzp a project archive put in the ToPDA folder first, app.id the application id of the build.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h640dp-port-mdpi", shadows = ShadowApplicationId.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/** An activity on the screen's stack, with the one that asked for its result. */
	static class Running {
		ActivityController<? extends Activity> controller;
		Activity caller;
		int requestCode;
		Intent intent;
	}

	final List<Running> stack = new ArrayList<Running>();

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// a device has an id
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1d0c3b2a496e87");
		String kzp = System.getProperty("start.kzp", "");
		if (!kzp.equals("")) {
			File toPda = new File(app.getFilesDir(), "ToPDA");
			toPda.mkdirs();
			Files.copy(new File(kzp).toPath(), new File(toPda, new File(kzp).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, KClientDlg.class);
		String uri = System.getProperty("start.uri", "");
		if (!uri.equals(""))
			launch = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(app, KClientDlg.class);
		String commandLine = System.getProperty("start.commandline", "");
		if (!commandLine.equals(""))
			launch.putExtra("COMMANDLINE", commandLine);
		System.out.println("Application id: " + app.getPackageName());
		launch(launch, null, -1);
		run(Integer.getInteger("start.seconds", 60) * 1000L);
		show();
	}

	void launch(Intent intent, Activity caller, int requestCode) throws Exception {
		if (intent.getComponent() == null) {
			System.out.println("Started outside the app: " + intent);
			return;
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		if (!stack.isEmpty())
			top().controller.pause();
		Running running = new Running();
		running.caller = caller;
		running.requestCode = requestCode;
		running.intent = intent;
		running.controller = Robolectric.buildActivity(type, intent);
		stack.add(running);
		running.controller.setup();
	}

	Running top() {
		return stack.get(stack.size() - 1);
	}

	/** Runs the main looper, starting and finishing activities as they ask, until nothing changes for 3 s. */
	void run(long limit) throws Exception {
		long end = System.currentTimeMillis() + limit, quiet = System.currentTimeMillis();
		while (!stack.isEmpty() && System.currentTimeMillis() < end && System.currentTimeMillis() - quiet < 3000) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean changed = false;
			for (Running running : new ArrayList<Running>(stack)) {
				Activity activity = running.controller.get();
				ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
				Intent started = shadowOf(activity).getNextStartedActivity();
				if (forResult != null) {
					launch(forResult.intent, activity, forResult.requestCode);
					changed = true;
				} else if (started != null) {
					launch(started, null, -1);
					changed = true;
				}
			}
			for (Running running : new ArrayList<Running>(stack)) {
				Activity activity = running.controller.get();
				if (!activity.isFinishing())
					continue;
				boolean wasTop = running == top();
				stack.remove(running);
				running.controller.pause().stop().destroy();
				if (running.caller != null && running.requestCode >= 0 && !running.caller.isDestroyed())
					shadowOf(running.caller).receiveResult(running.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
				if (wasTop && !stack.isEmpty() && !top().controller.get().isFinishing())
					top().controller.resume();
				changed = true;
			}
			if (changed)
				quiet = System.currentTimeMillis();
			Thread.sleep(50);
		}
	}

	void show() throws Exception {
		if (stack.isEmpty()) {
			System.out.println("The app has closed.");
			return;
		}
		Activity activity = top().controller.get();
		System.out.println("Activity: " + activity.getClass().getName());
		System.out.println("Title: " + activity.getTitle());
		View root = activity.getWindow().getDecorView();
		printTexts(root, "  ");
		// a dialog of a finished activity went with it
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && (!dialog.isShowing() || ownerOf(dialog) != activity))
			dialog = null;
		if (dialog != null) {
			System.out.println("Dialog:");
			printTexts(dialog.getWindow().getDecorView(), "  ");
		}
		if (ShadowToast.getLatestToast() != null)
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

		Bitmap screen = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		root.draw(canvas);
		if (dialog != null) {
			View box = dialog.getWindow().getDecorView();
			canvas.translate((root.getWidth() - box.getWidth()) / 2f, (root.getHeight() - box.getHeight()) / 2f);
			box.draw(canvas);
		}
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + png.getAbsolutePath());
	}

	static Activity ownerOf(Dialog dialog) {
		Context context = dialog.getContext();
		while (context instanceof ContextWrapper && !(context instanceof Activity))
			context = ((ContextWrapper) context).getBaseContext();
		return context instanceof Activity ? (Activity) context : null;
	}

	static void printTexts(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + (view instanceof Button ? "[" + ((TextView) view).getText() + "]" : ((TextView) view).getText()));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i), indent);
	}
}
