package se.melroro.common.backend;

import org.joda.time.DateTime;

/**
 * Bug report payload; the exception is split into type, message and stack trace fields, and the
 * app version into code and name.
 */
public class ServerModels$BugReport {
	public String packageName;
	public String appVersionCode;
	public String appVersionName;
	public String device;
	public String errorMessage;
	public String exception;
	public String exceptionMessage;
	public String exceptionStackTrace;
	public String log;
	public String os;
	public String osVersion;
	public String description;
	public String email;
	public boolean canContact;
	public DateTime at;
}
