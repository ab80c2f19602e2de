/*
 * Base form plugin for a data-upgrade page. A click on the button with key upatedata runs the
 * subclass's upgrade service through beforeExecuteSqlWithResult with all null arguments. The
 * returned log is written into the ksqltext code editor, with a newline and the error text
 * appended when there is one, and the view is then refreshed. Subclasses supply the service and a
 * logger; addLog sends each message to that logger and also collects it, newline-terminated, in
 * the logs buffer.
 */
package kd.taxc.tcvvt.common.upgrade;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.tcvvt.common.metadata.MetadataUtil;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractUpgradeFormPlugin extends AbstractFormPlugin implements IUpgradeService {


	private static final String UPGRADEBTN="upatedata";
	
	protected static final String SUCCESS_INFO =getMsgA();
	protected static final String ERROR_INFO = getMsgB();
	protected static final String POINT=".";
	protected static final String COMMA=",";
	protected static final String ID="id";
	protected static final char ENTER='\n';
	
	protected static  String	getMsgA(){
		return "DATA UPGRADE SUCCESSFUL!";
	}
	
	protected static  String  getMsgB(){
		return "DATA UPGRADE FAILURE!!!!";
	}
	
	
	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(new String[]{UPGRADEBTN});
	}
	
	protected abstract IUpgradeService getService();
	
	@Override
	public void click(EventObject evt) {
	
		// The cast expects a Button, and registerListener registers only the upatedata key for
		// clicks.
		Button source = (Button)evt.getSource();
		
		if(Objects.equals(UPGRADEBTN, source.getKey())){

			UpgradeResult upgradeResult = getService().beforeExecuteSqlWithResult(null, null, null, null);


			CodeEdit codeSQLshow = this.getView().getControl("ksqltext");


			// An empty or null error text shows the log alone.
			if(StringUtils.isEmpty(upgradeResult.getErrorInfo())){

				codeSQLshow.setText(upgradeResult.getLog() );

			}else {
				codeSQLshow.setText(upgradeResult.getLog() + ENTER + upgradeResult.getErrorInfo());
			}

			this.getView().updateView();
		}
	}

	// 日志实体
	protected abstract Log getLogger();
	protected String currentData = StringUtils.EMPTY;
	// 日志级别
	protected static int ERROR=1;
	protected static int INFO=2;

	protected StringBuilder logs= new StringBuilder();
	

	
	/*
	 * 日志输出 ERROR 为出错，其他为INFO
	 */
	protected void addLog(int level, String info) {
		if ( ERROR == level) {	
			getLogger().error(info);
			
		}else {
			getLogger().info(info);
		}
		this.logs.append(info);
		this.logs.append(ENTER);
	}
	
	/**
	 * 判断实体是否存在
	 * @param entityName
	 */
	protected Boolean metaIsExist(String entityName) {
		// Existence is judged by whether MetadataUtil.getEntityById throws, and any exception
		// counts as the entity not existing.
		try {
			 
			MetadataUtil.getEntityById(entityName);
			return true;
		}catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * 堆栈追踪输出
	 * @param e
	 */
	protected String getStackTraceMessage(Throwable e) {
		 
		StringBuilder sb = new StringBuilder();
		
		// The message comes first with no separator, then each stack frame on its own line; a null
		// message is appended as "null".
		sb.append(e.getMessage());
		
		// 获取堆栈跟踪元素数组
		StackTraceElement[] stackArray = e.getStackTrace();
		// 循环遍历堆栈跟踪元素数组，并追加相关信息
		for (int i = 0; i < stackArray.length; i++) {
			StackTraceElement element = stackArray[i];
			sb.append(element);
			sb.append(ENTER);
		}
		
		return sb.toString();
		
	}

}
