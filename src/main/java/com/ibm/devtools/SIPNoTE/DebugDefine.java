/*
 * Debug prints guarded by DEBUG are skipped while it is false.
 */
package com.ibm.devtools.SIPNoTE;

public class DebugDefine {

  final static boolean DEBUG = false;

}
