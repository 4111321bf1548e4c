/**
 * Plays sounds queued through GameScreen on a background thread, sharing the sound lock, the
 * pending sound id and the paused position with the code that requests them. Producers must notify
 * on that lock, or the loop stays asleep.
 */
final class WorkerLoop implements Runnable
{
    public final void run()
    {
        // Runs until the sound thread is cleared. It waits until a sound is pending, plays it from
        // the paused position and then resets both.
        while(null != GameScreen.getSoundThread())
        {
            synchronized(GameScreen.getSoundLock())
                    {
                        try
                        {
                            // The condition is checked again after every wait, so a spurious
                            // wakeup does not play anything.
                            while(-1 == GameScreen.getPendingSound() && null != GameScreen.getSoundThread())
                            {
                                GameScreen.getSoundLock().wait();
                            }
                            if(-1 != GameScreen.getPendingSound())
                            {
                                GameScreen.playSound(GameScreen.getPendingSound(), GameScreen.getPausedPosition());
                            }
                        }
                        catch(InterruptedException interrupted)
                        {
                            // Restores the interrupt flag and exits; the finally block still
                            // clears the request.
                            Thread.currentThread().interrupt();
                            return;
                        }
                        catch(Exception exception) {}
                        finally
                        {
                            // Runs after failures too, so a sound that throws is dropped rather
                            // than retried.
                            GameScreen.clearPendingSound(-1);
                            GameScreen.resetPausedPosition(0L);
                        }
                    }
        }
    }
}
