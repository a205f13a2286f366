package com.talbeza.netad;

/**
 * OutOfMemoryError発生時に通知を受けるリスナーです。
  */
public interface OutOfMemoryErrorListener{
}
