/*
 * Receives the HapiScratchImageView on reveal, and a float percent when the percent changes.
 */
package com.garterio.garterio.hapiscratchview;

public interface RevealListener {
  void onRevealed(HapiScratchImageView hapiScratchImageView);
  void onRevealPercentChangedListener(HapiScratchImageView imageView, float percent);
}
