// Stand-in for the outside job scheduler: the JSON input of a job.
package com.calvodex.jobscheduler;

import org.json.JSONObject;

public class JobInput {
    private final JSONObject input;

    public JobInput(JSONObject input) { this.input = input; }

    public JSONObject getInput() { return input; }
}
