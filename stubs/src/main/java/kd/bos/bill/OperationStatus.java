/* Stand-in of the host platform (kd.bos): the status a bill opens in. Plain, in memory, only what the module calls. */
package kd.bos.bill;

public enum OperationStatus { ADDNEW, EDIT, VIEW }
