/* Stand-in of the host platform (kd.bos): message box buttons. Plain, in memory, only what the module calls. */
package kd.bos.form;

public enum MessageBoxOptions { OK, OKCancel, YesNo, YesNoCancel }
