// Stand-in for the outside job scheduler: objects handed to a job beside its JSON input.
package com.calvodex.jobscheduler;

import java.util.HashMap;

public class JobInputObjectStore extends HashMap<String, Object> {
}
