/*
 * Wraps a List in an RxJava Observable that, on each subscription, emits the list's elements in
 * iteration order and then completes; an empty list completes at once.
 */
package ata.squid.kaw.castle;

import java.util.List;

import rx.Observable;
import rx.functions.Func1;
import rx.internal.operators.OnSubscribeFromIterable;

public final class ListToObservableFunc implements Func1 {
   public static final ListToObservableFunc INSTANCE = new ListToObservableFunc();

   @Override
   public final Object call(Object list) {
      return Observable.create(new OnSubscribeFromIterable((List)list));
   }

   private ListToObservableFunc() {
   }
}
