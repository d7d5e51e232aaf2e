package com.mivorio.dev920356.app1061173;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client its service, without keeping the service alive.
 */
public class ServiceBinder<S extends Service> extends Binder {
  public final WeakReference<S> serviceRef;

  public ServiceBinder(S service) {
    serviceRef = new WeakReference<>(service);
  }
}
