/*
 * Generic contract for handling one event of type T; process carries Spring's @Async annotation.
 */
package com.ralvizo.analytics.processing;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public interface Processor<T> {
  @Async
  void process(T event);
}
