package app.camera;

import cylerel.camera.GraphicOverlay;
import quotes.ConditionCellItem;

import java.nio.ByteBuffer;

/**
 * A frame processor.
 */
public interface FrameProcessor {
  /**
   * Processes a Frame
   *
   * @param frame Any Frame.
   */
  void processFrame(ByteBuffer frame, ConditionCellItem conId,GraphicOverlay graphicOverlay);

  /**
   * Stops the frame processor.
   */
  void stop();
}
