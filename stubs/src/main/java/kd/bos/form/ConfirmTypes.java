/* Stand-in of the host platform (kd.bos): confirm kinds. Plain, in memory, only what the module calls. */
package kd.bos.form;

public enum ConfirmTypes { Save, Delete, Default }
