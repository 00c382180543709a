package com.brividex.tools

import scala.util.Random

object Colors {
  // "#rrggbb" with each channel random in min..max
  def rndColor(min: Int, max: Int): String = {
    def channel = min + Random.nextInt(max - min + 1)
    f"#$channel%02x$channel%02x$channel%02x"
  }

  // a random colour kept margin away from black and white
  def getRnd(margin: Int = 30): String = rndColor(margin, 255 - margin)
}
