package com.torvitec.app_deploy;

/**
 * Simple class to store results
 *
 */
class AppDeployResult {

  // Properties
  public boolean isSuccess;  // Indicates whether some action went as planned
  /**
   * Passed back as the payload of the callback's success or error.
   */
  public String message;  // Some details

  /**
   * The factory methods below only fix isSuccess.
   */
  public AppDeployResult(boolean isSuccess, String message) {
    this.isSuccess = isSuccess;
    this.message = message;
  }

  /**
   * {@code new AppDeployResult(true, message)}
   *
   * @param message
   * @return
   */
  public static AppDeployResult success(String message) {
    return new AppDeployResult(true, message);
  }

  /**
   * {@code new AppDeployResult(false, message)}
   *
   * @param message
   * @return
   */
  public static AppDeployResult error(String message) {
    return new AppDeployResult(false, message);
  }
}
