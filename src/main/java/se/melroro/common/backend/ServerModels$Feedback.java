package se.melroro.common.backend;

public class ServerModels$Feedback {
	public String os;
	public String osVersion;
	public String packageName;
	public String appVersionCode;
	public String appVersionName;
	public String device;
	public String text;
	public String email;
	public boolean canContact;
	/**
	 * Records whether the feedback was manual, periodic or sent on account deletion.
	 */
	public ServerModels$FeedbackContext context;
}
