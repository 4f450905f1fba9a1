package com.teldatro.kernel.shared;

import java.util.function.Supplier;

/**
 * get a service from spi
 *
 * @see java.util.ServiceLoader
 */
public interface ServiceProvider<T> extends Supplier<T> {

}
