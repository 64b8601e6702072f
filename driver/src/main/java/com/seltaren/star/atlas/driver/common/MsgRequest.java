/*
 * Empty serializable base type that request messages such as TrajectoryDO extend.
 */
package com.seltaren.star.atlas.driver.common;

import java.io.Serializable;

public class MsgRequest implements Serializable {
    private static final long serialVersionUID = 5529998110433448088L;
}
