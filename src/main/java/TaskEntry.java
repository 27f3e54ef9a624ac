// 一个任务（task.txt 的一条）：编号、声望开关、名称和介绍
public class TaskEntry {
    /**
     * Task number from the entry.
     */
    int id;
    /**
     * Switch number linked to the task's reputation.
     */
    int switchId;
    String name;
    String intro;
}
