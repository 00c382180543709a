/*
 * Defines two immutable records, cluster details and one application entry, with numbers held as
 * BigInt or BigDecimal.
 */
package com.brividex.yarnchecker

package object restapiclasses {
  case class ClusterInfo(id: BigInt, startedOn: BigInt, state: String, haState: String)

  /**
   * Only progress is BigDecimal, so it can hold fractions.
   */
  case class YarnApp(id: String, user: String, name: String, queue: String, state: String, progress: BigDecimal,
                     applicationType: String, elapsedTime: BigInt,
                     allocatedMB: BigInt, allocatedVCores: BigInt, runningContainers: BigInt)
}
