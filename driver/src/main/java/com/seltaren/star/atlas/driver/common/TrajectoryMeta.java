/*
 * Declares the key name for the command field; interface fields are implicitly public static
 * final.
 */
package com.seltaren.star.atlas.driver.common;

public interface TrajectoryMeta {

    /**
     * 命令名称
     */
    String cmd = "cmd";
}
