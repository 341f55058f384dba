package com.torvitec.app_deploy;

import org.json.JSONObject;

/**
 * Stores data about a snapshot
 *
 */
class SnapshotInfo {

  // Properties
  public String label;  // Some identifier/remark
  public String hash;  // Snapshot hash
  public int timestamp;  // Snapshot timestamp

  /**
   * Constructor
   *
   * @param snapshotInfo
   */
  public SnapshotInfo(JSONObject snapshotInfo) {
    // optString and optInt give "" and 0 for missing keys, so these fields are never null.
    this.label = snapshotInfo.optString("label");
    this.hash = snapshotInfo.optString("hash");
    this.timestamp = snapshotInfo.optInt("timestamp");
  }

}
