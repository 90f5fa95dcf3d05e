/*
 * Builds the list of video recording modes that a camera can deliver and a hardware encoder can
 * accept. `get` reads the camera's stream configuration and pairs each MediaRecorder output size
 * with each target fps range, then adds fixed-rate high-speed ranges. `add` keeps one mode per
 * size and rate, and `encoder` fills in the codec and bitrate. The hardware encoder list is
 * gathered once and shared by every call. Results run from largest frame area down, with lower
 * rates first within a size.
 */
package app.mironor.nightrecorder.android;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Range;
import android.util.Size;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class CameraModes {
  /**
   * Filled once when the class initializes, then scanned by every `encoder` call.
   */
  private static final List<MediaCodecInfo> ENCODERS = encoders();

  static List<Mode> get(CameraCharacteristics camera) {
    StreamConfigurationMap map =
        camera.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    if (map == null) {
      return List.of();
    }
    Map<String, Mode> modes = new LinkedHashMap<>();
    Range<Integer>[] ranges =
        camera.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
    Size[] sizes = map.getOutputSizes(MediaRecorder.class);
    if (ranges != null && sizes != null) {
      for (Size size : sizes) {
        // Minimum frame duration in nanoseconds; a value of 0 or less lets every rate through.
        long min = map.getOutputMinFrameDuration(MediaRecorder.class, size);
        for (Range<Integer> range : ranges) {
          // The upper bound becomes the mode's rate: with a minimum of 33,333,333 ns, 30 fps gives
          // 999,999,990 and is kept, while 60 fps gives about 2,000,000,000 and is dropped.
          int fps = range.getUpper();
          // Keep the rate only if fps frames of the minimum duration fit in about one second.
          if (min <= 0 || fps * min <= 1_005_000_000) {
            add(modes, size, fps, range, /* highSpeed= */ false);
          }
        }
      }
    }
    // An IllegalArgumentException from these queries ends the high-speed pass but keeps every mode
    // already collected.
    try {
      for (Size size : map.getHighSpeedVideoSizes()) {
        for (Range<Integer> range : map.getHighSpeedVideoFpsRangesFor(size)) {
          // Only constant ranges such as [120, 120] become high-speed modes.
          if (range.getLower().equals(range.getUpper())) {
            add(modes, size, range.getUpper(), range, /* highSpeed= */ true);
          }
        }
      }
    } catch (IllegalArgumentException ignored) {
    }
    // A 1920x1080 mode sorts before a 1280x720 one; at the same size, 30 fps comes before 60.
    return modes.values().stream()
        .sorted(
            Comparator.comparingLong((Mode mode) -> (long) mode.size.getWidth()
                        * mode.size.getHeight())
                .reversed()
                .thenComparingInt(Mode::fps))
        .collect(Collectors.toList());
  }

  private static void add(
      Map<String, Mode> modes,
      Size size,
      int fps,
      Range<Integer> range,
      boolean highSpeed) {
    // The key ignores `highSpeed`, so a regular mode and a high-speed mode with the same size and
    // rate compete for one entry.
    String key = size + "@" + fps;
    Mode previous = modes.get(key);
    // A fixed fps range replaces a variable one, never the other way round.
    if (previous != null
        && (previous.fpsRange.getLower().equals(previous.fpsRange.getUpper())
            || !range.getLower().equals(range.getUpper()))) {
      return;
    }
    // With no usable encoder nothing is stored, and any earlier entry stays.
    Mode mode = encoder(size, fps, range, highSpeed);
    if (mode != null) {
      modes.put(key, mode);
    }
  }

  private static List<MediaCodecInfo> encoders() {
    List<MediaCodecInfo> encoders = new ArrayList<>();
    for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
      if (codec.isEncoder() && codec.isHardwareAccelerated()) {
        encoders.add(codec);
      }
    }
    return encoders;
  }

  /**
   * All encoders are tried for AVC before any is tried for HEVC, and the first that supports the
   * size and rate wins.
   */
  private static Mode encoder(Size size, int fps, Range<Integer> range, boolean highSpeed) {
    for (String type : List.of(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC)) {
      for (MediaCodecInfo encoder : ENCODERS) {
        try {
          MediaCodecInfo.VideoCapabilities video =
              encoder.getCapabilitiesForType(type).getVideoCapabilities();
          if (!video.areSizeAndRateSupported(size.getWidth(), size.getHeight(), fps)) {
            continue;
          }
          // At 1920x1080 and 30 fps this gives 15,552,000; at 3840x2160 and 60 fps it caps at
          // 80,000,000, and the encoder's own range clamps it again.
          int bitRate = (int) Math.min(
              80_000_000L, Math.max(1_500_000L, (long) size.getWidth() * size.getHeight() * fps / 4));
          return new Mode(
              size, fps, range, highSpeed,
              MediaFormat.MIMETYPE_VIDEO_AVC.equals(type)
                  ? MediaRecorder.VideoEncoder.H264
                  : MediaRecorder.VideoEncoder.HEVC,
              video.getBitrateRange().clamp(bitRate));
        } catch (IllegalArgumentException ignored) {
        }
      }
    }
    return null;
  }

  /**
   * `fpsRange` holds the camera's target fps range, which `add` checks to tell fixed from
   * variable.
   */
  record Mode(
      Size size,
      int fps,
      Range<Integer> fpsRange,
      boolean highSpeed,
      int codec,
      int bitRate) {}
}
