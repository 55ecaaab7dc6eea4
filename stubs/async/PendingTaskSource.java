// Stand-in for the Play services TaskCompletionSource: completes its task.
package async;

public final class PendingTaskSource {
    public final PendingTask task = new PendingTask();

    public void setResult(Object result) {
        task.complete(result, null);
    }

    public void setException(Exception exception) {
        task.complete(null, exception);
    }
}
