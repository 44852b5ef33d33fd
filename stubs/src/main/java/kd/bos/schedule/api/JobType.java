// Stand-in for the platform: how a job is run.
package kd.bos.schedule.api;

public enum JobType {
	REALTIME
}
