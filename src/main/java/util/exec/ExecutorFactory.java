package util.exec;

import java.util.concurrent.Executor;

/*
 * Factory for creating executors that wrap a given executor.
 */
public abstract class ExecutorFactory
{
	static public Executor wrap(Executor executor)
	{
		return new ExecutorWrapper(executor);
	}

}
