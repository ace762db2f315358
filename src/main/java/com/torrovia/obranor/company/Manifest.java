/*
 * Exposes the push-service permission name as a constant.
 */
package com.torrovia.obranor.company;

public final class Manifest {
  public static final class permission {
    public static final String company = "getui.permission.GetuiService.com.torrovia.obranor.company";
  }
}
