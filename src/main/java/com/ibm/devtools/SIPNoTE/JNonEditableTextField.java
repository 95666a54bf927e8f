package com.ibm.devtools.SIPNoTE;

import com.sun.java.swing.JTextField;

class JNonEditableTextField extends JTextField {

  JNonEditableTextField(String text, int columns) {
    super(text, columns);
  }

  /**
   * Returning false keeps Tab traversal from stopping on this field.
   */
  public boolean isFocusTraversable() {
    return false;
  }

}
