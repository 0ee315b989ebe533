package kd.bos.schedule.api;

/**
 * Stand-in for the host's schedule task info (JSON bean): the data a job fed back.
 */
public class TaskInfo {
    private String id;
    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
