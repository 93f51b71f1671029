/*
 * Routes error reports, problem messages and restart requests through one process-wide notifier
 * installed with setDefaultNotifier. Each static notify method and requestRestart forwards its
 * argument to the matching abstract hook of that notifier. While no notifier is set, these calls
 * do nothing, so callers need no null check. Subclasses decide what each hook does.
 */
package ru.torteza.app;

/**
 * Класс для принятия потенциальных проблем
 */
abstract public class ProblemNotifier
{
    private static ProblemNotifier defaultNotifier;
    
    /**
     * Replaces any earlier notifier; passing null turns every later report into a no-op.
     */
    public static void setDefaultNotifier(ProblemNotifier defaultNotifier)
    {
        ProblemNotifier.defaultNotifier = defaultNotifier;
    }
    
    public static ProblemNotifier getDefaultNotifier()
    {
        return defaultNotifier;
    }
    
    protected abstract void onError(Exception ex);
    
    public abstract void onProblem(String message);
    
    protected abstract void onProblemOnce(String message);
    
    protected abstract void onRequestRestart(String cause);
    
    public static void notifyError(Exception ex)
    {
        if(defaultNotifier != null)
            defaultNotifier.onError(ex);
    }
    
    public static void notifyProblem(String message)
    {
        if(defaultNotifier != null)
            defaultNotifier.onProblem(message);
    }
    
    public static void notifyProblemOnce(String message)
    {
        if(defaultNotifier != null)
            defaultNotifier.onProblemOnce(message);
    }
    
    public static void requestRestart(String cause)
    {
        if(defaultNotifier != null)
            defaultNotifier.onRequestRestart( cause );
    }
    
}
