/*
 * Form plugin registered as an upload and hyperlink-click listener; its hyperLinkClick body is
 * empty, so clicks trigger no action from this class.
 */
package kd.taxc.tcvvt.formplugin.declare;

import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TcvvtImportReportPlugin extends AbstractFormPlugin implements UploadListener, HyperLinkClickListener {

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    }


}
