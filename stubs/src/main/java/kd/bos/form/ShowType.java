/* Stand-in of the host platform (kd.bos): how a form is shown. Plain, in memory, only what the module calls. */
package kd.bos.form;

public enum ShowType { Modal, MainNewTabPage, InContainer, NonModal }
