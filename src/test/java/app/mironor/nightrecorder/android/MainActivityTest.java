/*
 * Launches the package's launcher activity under Robolectric with two cameras that share one set
 * of characteristics. It then checks that the activity's text lists each camera's expected modes.
 * The encoders are registered before launch, and the expected text is built in the same
 * camera-then-mode order the activity writes.
 */
package app.mironor.nightrecorder.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void launcherShowsEachCamerasModes() throws Exception {
    CameraModesTest.registerEncoders();
    Context context = RuntimeEnvironment.getApplication();
    ShadowCameraManager cameras = Shadow.extract(context.getSystemService(CameraManager.class));
    StringBuilder expected = new StringBuilder();
    for (String id : List.of("0", "1")) {
      cameras.addCamera(id, CameraModesTest.camera());
      CameraModesTest.modes().forEach(mode -> expected.append(id + ": " + mode + "\n"));
    }
    // The activity under test is whichever class the package's launch intent names, not one this
    // test picks directly.
    Intent launch =
        context.getPackageManager().getLaunchIntentForPackage("app.mironor.nightrecorder.android");
    Activity activity = Robolectric.buildActivity(
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
        .setup()
        .get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    // setContentView places the activity's single TextView as the first child of the content
    // frame.
    String text = ((TextView) content.getChildAt(0)).getText().toString();
    System.out.println(text);
    assertEquals(expected.toString(), text);
  }
}
