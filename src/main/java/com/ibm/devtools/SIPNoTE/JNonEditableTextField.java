/*
 * Text field that keyboard focus traversal skips, because isFocusTraversable returns false.
 */
package com.ibm.devtools.SIPNoTE;

import javax.swing.JTextField;

class JNonEditableTextField extends JTextField {

  JNonEditableTextField(String text, int columns) {
    super(text, columns);
  }

  public boolean isFocusTraversable() {
    return false;
  }

}
