/*
 * The launcher screen: one line for each recording mode of each camera, as `id: mode`.
 */
package app.mironor.nightrecorder.android;

import android.app.Activity;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.widget.TextView;

public final class MainActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    CameraManager cameras = getSystemService(CameraManager.class);
    TextView view = new TextView(this);
    try {
      StringBuilder text = new StringBuilder();
      for (String id : cameras.getCameraIdList()) {
        // Lines follow the manager's camera order and, within a camera, the order CameraModes.get
        // returns; each mode is printed by its own toString.
        for (CameraModes.Mode mode : CameraModes.get(cameras.getCameraCharacteristics(id))) {
          text.append(id).append(": ").append(mode).append('\n');
        }
      }
      // The text is set only after every camera is read, so a failure on any camera drops the
      // lines already built and shows only the exception's message.
      view.setText(text);
    } catch (CameraAccessException e) {
      view.setText(e.getMessage());
    }
    setContentView(view);
  }
}
