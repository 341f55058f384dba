package com.torvitec.app_deploy;

import java.util.Comparator;

/**
 * Compare snapshot info objects. Actually only timestamps are.
 * Ascending order is used.
 *
 */
class SnapshotInfoComparator implements Comparator<SnapshotInfo> {

  @Override
  public int compare(SnapshotInfo a, SnapshotInfo b) {
    // Negative when a is older, so sorting puts the oldest first.
    return a.timestamp - b.timestamp;
  }

}
