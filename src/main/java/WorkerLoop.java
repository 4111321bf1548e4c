final class WorkerLoop implements Runnable
{
    public final void run()
    {
        // Runs until the sound thread is cleared. Each notify on the lock plays the pending sound
        // from the paused position and then resets both.
        while(null != GameScreen.getSoundThread())
        {
            synchronized(GameScreen.getSoundLock())
                    {
                        try
                        {
                            GameScreen.getSoundLock().wait();
                            GameScreen.playSound(GameScreen.getPendingSound(), GameScreen.getPausedPosition());
                            GameScreen.clearPendingSound(-1);
                            GameScreen.resetPausedPosition(0L);
                        }
                        catch(Exception exception) {}
                    }
        }
    }
}
