// Replacement for the Baidu trace SDK's Trace: which entity a started trace reports for.
package com.baidu.trace;

import android.content.Context;

public class Trace {

	final String entityName;

	public Trace(Context context, long serviceId, String entityName, int traceType) {
		this.entityName = entityName;
	}
}
