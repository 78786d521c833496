package com.adventnet.wms.common.service.callback;

import com.adventnet.wms.common.service.callback.ServiceCBManager.CBHandler;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SCNTPExecutor {

  private Logger logger = Logger.getLogger(SCNTPExecutor.class.getName());

  private final String name;

  private final BlockingQueue<CBHandler> workBlockingQueue;

  private final ReentrantLock mainLock = new ReentrantLock();

  /**
   * Holds all core worker threads.
   */
  private final HashSet<Worker> coreWorkers = new LinkedHashSet<Worker>();

  /**
   * Holds all non-core worker threads.
   */
  private final HashSet<Worker> nonCoreWorkers = new LinkedHashSet<Worker>();

  /**
   * Holds the index of non-core threads that need to be added back.
   */
  private final SortedSet<Integer> freeWorkerIds = new TreeSet<Integer>();

  private int largestPoolSize = 0;
  private int largestActivePoolSize = 0;
  private AtomicInteger currentPoolSize = new AtomicInteger();
  private AtomicInteger activePoolSize = new AtomicInteger();
  private AtomicLong completedTaskCount = new AtomicLong();

  private volatile long keepAliveTime; // In Miliseconds

  private boolean isShutDown = false;
  private volatile int corePoolSize;
  private volatile int maximumPoolSize;
  private String state = "Running"; // Running, Paused, Draining, Shutting down, Terminated

  /*
   * Pause and resume support
   */
  private boolean isPaused = false;

  private ReentrantLock pauseLock = new ReentrantLock();
  private Condition pauseCondition = pauseLock.newCondition();

  /**
   * @param workBlockingQueue
   *          the queue used for holding tasks and handing off to worker threads
   */
  public SCNTPExecutor(String name, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
      BlockingQueue<CBHandler> workBlockingQueue) {

    if (corePoolSize < 0 || maximumPoolSize <= 0 || maximumPoolSize < corePoolSize || keepAliveTime < 0) {
      throw new IllegalArgumentException();
    }

    if (workBlockingQueue == null) {
      throw new NullPointerException();
    }

    this.name = name;
    this.corePoolSize = corePoolSize;
    this.maximumPoolSize = maximumPoolSize;
    this.workBlockingQueue = workBlockingQueue;

    // Stored in milliseconds; 2 seconds becomes 2000.
    this.keepAliveTime = unit.toMillis(keepAliveTime);
  }

  public void start() {

    freeWorkerIds.clear();
    // Non-core workers are numbered from this set. With core 2 and max 5 the ids are 3, 4 and 5.
    // Core workers take their number from the pool count instead.
    for (int i = corePoolSize + 1; i <= maximumPoolSize; i++) {
      freeWorkerIds.add(i);
    }
    isShutDown = false;

    logger.info("NSTPE--> Pool=" + name + " started sucessfully. CurrentPoolSize="
        + currentPoolSize.get() + " CorePoolSize=" + corePoolSize + " MaxPoolSize=" + maximumPoolSize);
  }

  /**
   * Queues the event and adds a worker thread if the pool limits allow it
   * 
   * @param event
   */
  public void execute(CBHandler event) {
    if (event == null) {
      throw new NullPointerException();
    }

    // The event is queued before the shutdown check, so after shutdown or drain events still enter
    // the queue but no worker is started for them.
    workBlockingQueue.add(event);

    if (isShutDown) {
      return;
    }

    if (currentPoolSize.get() < corePoolSize) {
      addWorker(true);
    } else if (workBlockingQueue.size() > corePoolSize
        && currentPoolSize.get() < maximumPoolSize) {
      addWorker(false);
    }
  }

  public int getActivePoolSize() {
    return activePoolSize.get();
  }

  public int getCurrentPoolSize() {
    return currentPoolSize.get();
  }

  public long getCompletedTaskCount() {
    return completedTaskCount.get();
  }

  public int getCorePoolSize() {
    return corePoolSize;
  }

  public long getKeepAliveTime(TimeUnit unit) {
    // Converts from milliseconds, so any sub-millisecond part given to the setter is lost.
    return unit.convert(keepAliveTime, TimeUnit.MILLISECONDS);
  }

  public int getLargestPoolSize() {
    return largestPoolSize;
  }

  public int getLargestActivePoolSize() {
    return largestActivePoolSize;
  }

  protected void resetLargestPoolSize() {
    largestPoolSize = currentPoolSize.get();
  }

  protected void resetLargestActivePoolSize() {
    largestActivePoolSize = activePoolSize.get();
  }

  public int getMaximumPoolSize() {
    return maximumPoolSize;
  }

  public BlockingQueue<CBHandler> getBlockingQueue() {
    return workBlockingQueue;
  }

  public int prestartAllCoreThreads() {
    int n = 0;
    while (addWorker(true))
      ++n;

    return n;
  }

  @Override
  public String toString() {
    return super.toString() + "[" + state + ", pool size = " + currentPoolSize.get()
        + ", active threads = " + activePoolSize.get() + ", queued tasks = "
        + workBlockingQueue.size() + ", completed tasks = " + completedTaskCount.get() + "]";
  }

  /* Change Pool Size dynamically */

  /**
   * This API can be used to change the thread pool sizes dynamically
   * 
   * @param corePoolSize
   * @param maxPoolSize
   */
  public synchronized void setPoolSize(int corePoolSize, int maxPoolSize) {
    if (corePoolSize < 0 || maxPoolSize <= 0 || maxPoolSize < corePoolSize || keepAliveTime < 0) {
      throw new IllegalArgumentException();
    }
    // Order matters because each setter rejects a core size above the maximum. For core 4, max 8
    // to (2, 3) the core is lowered first; for (10, 12) the maximum is raised first.
    if (maxPoolSize < this.corePoolSize) {
      setCorePoolSize(corePoolSize);
      setMaximumPoolSize(maxPoolSize);
    } else {
      setMaximumPoolSize(maxPoolSize);
      setCorePoolSize(corePoolSize);
    }
  }

  /**
   * Sets the core number of threads. This overrides any value set in the constructor. If the new
   * value is smaller than the current value, some existing core threads will be turned into
   * non-core ones. If the new value is larger than the current value, existing non-core threads
   * will be turned into core ones.
   * 
   * @param corePoolSize
   */
  public synchronized void setCorePoolSize(int corePoolSize) {
    if (isShutDown) {
      return;
    }
    try {
      mainLock.lock();
      if (corePoolSize > maximumPoolSize || corePoolSize < 0) {
        throw new IllegalArgumentException();
      }
      int delta = corePoolSize - this.corePoolSize;
      this.corePoolSize = corePoolSize;
      if (delta > 0) {
        // Promote existing non-core workers to core workers
        if (currentPoolSize.get() > corePoolSize) {
          for (Iterator<Worker> iterator = nonCoreWorkers.iterator(); iterator.hasNext();) {
            Worker worker = iterator.next();
            worker.setasCore();
            coreWorkers.add(worker);
            iterator.remove();
            if (--delta == 0) {
              break;
            }
          }
        }
      } else if (delta < 0) {
        // Demote core workers to non-core and interrupt them, so they
        // terminate lazily once idle past the keep alive time.
        for (Iterator<Worker> iterator = coreWorkers.iterator(); iterator.hasNext();) {
          Worker worker = iterator.next();
          worker.removeAsCore();
          // The interrupt wakes a worker blocked in take, so its next loop uses the timed poll and
          // it can expire.
          worker.interrupt();
          iterator.remove();
          nonCoreWorkers.add(worker);
          if (++delta == 0) {
            break;
          }
        }

      }
    } finally {
      mainLock.unlock();
    }
  }

  /**
   * 
   * Sets the maximum allowed number of threads. This overrides any value set in the constructor. If
   * the new value is smaller than the current value, some existing threads will be terminated
   * 
   * @param maximumPoolSize
   */
  public synchronized void setMaximumPoolSize(int maximumPoolSize) {
    if (isShutDown) {
      return;
    }
    int delta = 0;
    try {
      mainLock.lock();
      if (corePoolSize > maximumPoolSize || maximumPoolSize < 1) {
        throw new IllegalArgumentException();
      }
      delta = maximumPoolSize - this.maximumPoolSize;
      if (delta < 0) {
        // Only non-core workers are stopped, each after finishing its current task.
        if (currentPoolSize.get() > maximumPoolSize) {
          for (Iterator<Worker> iterator = nonCoreWorkers.iterator(); iterator.hasNext();) {
            Worker worker = iterator.next();
            worker.shutdown();
            worker.interrupt();
            if (++delta == 0) {
              break;
            }
          }
        }
      } else if (delta != 0) {
        // Growing from 5 to 7 frees ids 6 and 7; the matching workers are started below, outside
        // mainLock.
        for (int i = 1; i <= delta; i++) {
          freeWorkerIds.add(i + this.maximumPoolSize);
        }
      }
      this.maximumPoolSize = maximumPoolSize;

    } finally {
      mainLock.unlock();
    }

    // delta is zero or negative when shrinking, so this loop only runs when the maximum grew.
    for (int i = 0; i < delta; i++) {
      addWorker(false);
    }
  }

  /**
   * Sets the time that non-core threads wait for work before they terminate. This overrides any
   * value set in the constructor.
   * 
   * @param time
   *          the timeout value
   * @param unit
   */
  public void setKeepAliveTime(long time, TimeUnit unit) {
    if (isShutDown) {
      return;
    }
    keepAliveTime = unit.toMillis(time);

  }

  /**
   * This method will stop all the worker threads after they finish their current executions,
   * without running the pending tasks. This method returns false if the executor is already
   * shut down.
   * 
   * @return true once no task is running
   */
  public boolean shutdown() {
    if (isShutDown) {
      return false;
    }
    try {
      mainLock.lock();
      state = "Shutting down";
      isShutDown = true;
      for (Worker worker : coreWorkers) {
        worker.shutdown();
        worker.interrupt();
      }
      for (Worker worker : nonCoreWorkers) {
        worker.shutdown();
        worker.interrupt();
      }
      // mainLock is held for the whole wait, so exiting workers block at their own deregistration
      // and currentPoolSize only drops after this returns. The wait ends on activePoolSize, which
      // running tasks decrement outside the lock. Queued tasks stay in the queue.
      while (true) {
        try {
          Thread.sleep(100L);
        } catch (InterruptedException e) {
          logger.fine("VS_ERR --> InterruptedException while ShuttingDown " + name);
        }
        if (activePoolSize.get() == 0) {
          try {
            Thread.sleep(100L);
          } catch (InterruptedException e) {
            logger.fine("VS_ERR --> InterruptedException while ShuttingDown " + name);
          }
          if (activePoolSize.get() == 0) {
            state = "Terminated";
            return true;
          }
        }
      }
    } finally {
      mainLock.unlock();
    }
  }

  /**
   * This method will finish all the pending tasks gracefully and then stop all the worker threads.
   * This method returns false if the executor is already shut down.
   * 
   * @return true once no task is running
   */
  public boolean drain() {
    if (isShutDown) {
      return false;
    }
    state = "Draining";
    isShutDown = true;
    // Wait till we finish all the pending work peacefully
    while (!workBlockingQueue.isEmpty()) {
      try {
        Thread.sleep(100L);
      } catch (InterruptedException e) {
        logger.fine("VS_ERR --> InterruptedException while ShuttingDown " + name);
      }
    }
    // Once all work is done, stop the workers the same way as shutdown
    try {
      mainLock.lock();
      for (Worker worker : coreWorkers) {
        worker.shutdown();
        worker.interrupt();
      }
      for (Worker worker : nonCoreWorkers) {
        worker.shutdown();
        worker.interrupt();
      }
      while (true) {
        try {
          Thread.sleep(100L);
        } catch (InterruptedException e) {
          logger.fine("VS_ERR --> InterruptedException while ShuttingDown " + name);
        }
        if (activePoolSize.get() == 0) {
          try {
            Thread.sleep(100L);
          } catch (InterruptedException e) {
            logger.fine("VS_ERR --> InterruptedException while ShuttingDown " + name);
          }
          if (activePoolSize.get() == 0) {
            state = "Terminated";
            return true;
          }
        }
      }
    } finally {
      mainLock.unlock();
    }
  }
  
  
  /*
   * Pausing and playing support for the call back engine. pauseAsync only sets the flag, workers
   * stop before taking their next task.
   */
  public void pauseAsync() {
    state = "Paused";
    isPaused = true;
  }

  public void pauseSync() {
    state = "Paused";
    isPaused = true;
    // activePoolSize counts running tasks, so this returns once every worker is idle or held by
    // the pause.
    while (activePoolSize.get() != 0) {
      try {
        Thread.sleep(500L);
      } catch (InterruptedException e) {
        logger.fine("VS --> InterruptedException");
      }
    }
  }

  public void play() {
    if (isPaused) {
      state = "Running";
      try {
        // The flag is cleared before signalling so woken workers see it false and do not wait
        // again.
        isPaused = false;
        pauseLock.lock();
        pauseCondition.signalAll();
      } finally {
        pauseLock.unlock();
      }
    }
  }

  // Starts a new worker thread if the pool limits allow it
  private synchronized boolean addWorker(boolean isCore) {

    // Returns false without starting a thread once the limit is reached; prestartAllCoreThreads
    // relies on this to stop its loop.
    if (currentPoolSize.get() >= ((isCore) ? corePoolSize : maximumPoolSize)) {
      return false;
    }
    if (!isCore && freeWorkerIds.isEmpty()) {
      return false;
    }
    int count = 0;
    try {
      mainLock.lock();
      count = currentPoolSize.incrementAndGet();
      if (!isCore) {
        // TreeSet iteration yields the smallest free id first.
        count = freeWorkerIds.iterator().next();
      }
      Worker worker = new Worker(isCore, keepAliveTime, workBlockingQueue, name + "_" + count, count);
      worker.start();
      if (isCore) {
        coreWorkers.add(worker);
      } else {
        nonCoreWorkers.add(worker);
      }
      freeWorkerIds.remove(count);
    } finally {
      mainLock.unlock();
    }
    if (currentPoolSize.get() > largestPoolSize) {
      largestPoolSize = count;

    }
    return true;

  }

  /**
   * A worker thread of the pool. This runs continually until isThreadAlive is set to false
   */
  class Worker extends Thread {

    private int threadIndex;
    private boolean isCore;
    private BlockingQueue<CBHandler> workBlockingQueue;
    private boolean isThreadAlive = true;

    public Worker(boolean isCore, long keepAliveTime, BlockingQueue<CBHandler> workBlockingQueue,
        String threadName, int index) {
      this.isCore = isCore;
      this.workBlockingQueue = workBlockingQueue;
      setName(threadName);
      threadIndex = index;
    }

    /**
     * The infinitely running thread that pulls off a work item from the queue and processes it.
     */
    @Override
    public void run() {

      while (isThreadAlive) {
        try {
          CBHandler event = null;

          if (isPaused) {
            try {
              pauseLock.lock();
              // Checked again under the lock so a play between the first check and the await is
              // not missed.
              if (isPaused) {
                pauseCondition.await();
              }
            } catch (InterruptedException e) {
              logger.fine("VS --> InterruptedException");
              // Loops back so a shutdown during the pause ends the worker before it takes a task.
              continue; // a shutdown ends the worker before it takes a task
            } finally {
              pauseLock.unlock();
            }
          }

          if (isCore) {
            event = workBlockingQueue.take();
          } else {
            // keepAliveTime is read from the executor on every poll, so setKeepAliveTime also
            // applies to running workers. A null result means the wait timed out.
            event = workBlockingQueue.poll(keepAliveTime, TimeUnit.MILLISECONDS);
          }
          // The pause may have begun while this worker waited in take or poll, so the taken task
          // is held until play.
          if (event != null && isPaused) {
            // paused while this worker waited for work: the task waits for play, or is dropped by a shutdown
            pauseLock.lock();
            try {
              while (isPaused && isThreadAlive) {
                try {
                  pauseCondition.await();
                } catch (InterruptedException e) {
                  logger.fine("VS --> InterruptedException");
                }
              }
            } finally {
              pauseLock.unlock();
            }
            if (!isThreadAlive) {
              continue;
            }
          }
          if (event != null) {
            // Run the event
            if (activePoolSize.incrementAndGet() > largestActivePoolSize) {
              largestActivePoolSize = activePoolSize.get();

            }

            try {
              event.run();
              completedTaskCount.incrementAndGet();
            } catch (Exception e) {
              logger.log(Level.SEVERE,
                  "VS_ERR --> Exception while processing in WMSThreadPoolExecutor in " + name, e);
            } catch (final Error e) {
              activePoolSize.decrementAndGet();
              // An error has occured in the thread, Letz remove this thread from the exector
              StringBuffer buffer = new StringBuffer();
              buffer.append("VS_ERR --> Error while processing in WMSThreadPoolManager in ")
                  .append(name).append(" thred id - ").append(threadIndex);
              logger.log(Level.SEVERE, buffer.toString(), e);
              try {
                mainLock.lock();
                if (isCore) {
                  coreWorkers.remove(this);
                } else {
                  nonCoreWorkers.remove(this);
                  // Ids above the current maximum are not returned, so a shrunk pool does not
                  // reuse them.
                  if ((threadIndex <= maximumPoolSize) && (threadIndex >= corePoolSize)) {
                    freeWorkerIds.add(threadIndex);
                  }
                }
              } finally {
                mainLock.unlock();
              }
              // If this is the last thread in the Exectuo, Letz kill the Exector itself
              if (coreWorkers.isEmpty() && nonCoreWorkers.isEmpty()
                  && currentPoolSize.get() == maximumPoolSize) {
                state = "Terminated due to Error";
                isShutDown = true;
              }
              // else the pool has room for a new worker in its place
              currentPoolSize.decrementAndGet();
              // Rethrowing the Error ends this thread past the outer catch, which only handles
              // Exception, so the deregistration after the loop never runs; that is why this
              // branch removes the worker and decrements the counts itself.
              throw e;
            }
            activePoolSize.decrementAndGet();
          } else {
            // A timed-out non-core worker stops and gives its id back for reuse. A core worker
            // just loops again.
            try {
              mainLock.lock();
              if (!isCore) {
                isThreadAlive = false;
                nonCoreWorkers.remove(this);
                if ((threadIndex <= maximumPoolSize) && (threadIndex >= corePoolSize)) {
                  freeWorkerIds.add(threadIndex);
                }
              }
            } finally {
              mainLock.unlock();
            }
          }
        } catch (Exception e) {
          logger.log(Level.SEVERE, "VS_ERR --> Exception in worker threads", e);
        }
      }
      // Here isThreadAlive is false.
      // Means we have to close and remove this thread.
      try {
        mainLock.lock();
        if (isCore) {
          coreWorkers.remove(this);
        } else {
          nonCoreWorkers.remove(this);
        }
        currentPoolSize.decrementAndGet();

      } finally {
        mainLock.unlock();
      }
    }

    void shutdown() {
      isThreadAlive = false;
    }

    void setasCore() {
      isCore = true;
    }

    void removeAsCore() {
      isCore = false;

    }
  }

}
