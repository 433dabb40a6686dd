// Stub: replacement for mina's executor adapter; hands each task on to the wrapped java.util.concurrent.Executor.
package org.apache.mina.filter.executor;

import java.util.concurrent.Executor;

public class ExecutorExecutor implements Executor
{
	private final Executor executor;

	public ExecutorExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void execute(Runnable command)
	{
		executor.execute(command);
	}
}
