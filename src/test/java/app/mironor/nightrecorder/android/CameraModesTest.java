package app.mironor.nightrecorder.android;

import static android.media.MediaFormat.MIMETYPE_VIDEO_AVC;
import static android.media.MediaFormat.MIMETYPE_VIDEO_HEVC;
import static org.junit.Assert.assertEquals;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.HighSpeedVideoConfiguration;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.util.Range;
import android.util.Size;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class CameraModesTest {
  // MediaRecorder's output format, HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED.
  private static final int RECORDER = 0x22;

  /** CameraModes reads the codec list once, so every test class registers these same encoders. */
  @Before
  public void setUp() {
    registerEncoders();
  }

  static void registerEncoders() {
    // Listed before the AVC one, which still wins where both take a size and rate.
    encoder(MIMETYPE_VIDEO_HEVC, 3840, 2160, CodecProfileLevel.HEVCMainTierLevel5, true);
    encoder(MIMETYPE_VIDEO_AVC, 1920, 1080, CodecProfileLevel.AVCLevel52, true);
    // Would take 3840x2160 at 60 fps, which no hardware encoder does.
    encoder(MIMETYPE_VIDEO_AVC, 3840, 2160, CodecProfileLevel.AVCLevel62, false);
  }

  private static void encoder(String type, int width, int height, int level, boolean hardware) {
    CodecProfileLevel profileLevel = new CodecProfileLevel();
    profileLevel.profile = type.equals(MIMETYPE_VIDEO_AVC)
        ? CodecProfileLevel.AVCProfileHigh : CodecProfileLevel.HEVCProfileMain;
    profileLevel.level = level;
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
        .setName(type + hardware)
        .setIsEncoder(true)
        .setIsHardwareAccelerated(hardware)
        .setCapabilities(CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(type, width, height))
            .setIsEncoder(true)
            .setProfileLevels(new CodecProfileLevel[] {profileLevel})
            .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatSurface})
            .build())
        .build());
  }

  /** One camera whose sizes and ranges meet each rule of CameraModes. */
  static CameraCharacteristics camera() {
    CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics shadow = Shadow.extract(camera);
    shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {
        new Range<>(60, 60), new Range<>(15, 30), new Range<>(30, 30)});
    StreamConfiguration[] sizes = {
        new StreamConfiguration(RECORDER, 320, 240, false),
        new StreamConfiguration(RECORDER, 1920, 1080, false),
        new StreamConfiguration(RECORDER, 3840, 2160, false)};
    // 1/30 s at 1920x1080 keeps 30 fps and drops 60.
    StreamConfigurationDuration[] minimum = {
        new StreamConfigurationDuration(RECORDER, 1920, 1080, 33_333_333)};
    // The variable range would give a 120 fps mode.
    HighSpeedVideoConfiguration[] highSpeed = {
        new HighSpeedVideoConfiguration(1920, 1080, 30, 120, 1),
        new HighSpeedVideoConfiguration(1920, 1080, 240, 240, 1)};
    shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
        sizes, minimum, new StreamConfigurationDuration[0], null, null, null, null, null, null,
        null, null, null, null, null, null, highSpeed, null, false));
    return camera;
  }

  /** What `camera` gives, largest area first and lower rates first within a size. */
  static List<CameraModes.Mode> modes() {
    return List.of(
        // HEVC alone takes 4K; 3840x2160x30/4 is clamped by HEVC Main 5's 25 Mb/s.
        mode(3840, 2160, 30, false, 5, 25_000_000),
        mode(1920, 1080, 30, false, 2, 15_552_000),
        // 1920x1080x240/4 is held at 80 Mb/s.
        mode(1920, 1080, 240, true, 2, 80_000_000),
        // 320x240x30/4 is raised to 1.5 Mb/s.
        mode(320, 240, 30, false, 2, 1_500_000),
        mode(320, 240, 60, false, 2, 1_500_000));
  }

  /** A mode of a fixed range, which replaces a variable one at the same rate. */
  private static CameraModes.Mode mode(
      int width, int height, int fps, boolean highSpeed, int codec, int bitRate) {
    return new CameraModes.Mode(
        new Size(width, height), fps, new Range<>(fps, fps), highSpeed, codec, bitRate);
  }

  @Test
  public void listsModesThatTheCameraAndAHardwareEncoderDeliver() {
    assertEquals(modes(), CameraModes.get(camera()));
  }

  @Test
  public void cameraWithoutStreamConfigurationMapHasNoModes() {
    assertEquals(List.of(), CameraModes.get(ShadowCameraCharacteristics.newCameraCharacteristics()));
  }
}
