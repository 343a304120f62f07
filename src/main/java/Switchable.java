/**
 * 可开关的定时任务: TaskScheduler calls reset() every TaskScheduler.delay ms while isOn() is true,
 * then drops the task and calls setOn(true) once.
 */
public interface Switchable {
	/** true while the task wants more reset() calls */
	boolean isOn();

	/** called once with true after TaskScheduler drops a task whose isOn() went false */
	void setOn(boolean on);

	/** one step */
	void reset();
}
