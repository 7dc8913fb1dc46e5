/*
 * Adds text filtering to the observable-backed array adapter by driving a feeder. Each filter
 * request subscribes for one list from the feeder's output, pushes the constraint text into the
 * feeder's input, then blocks the filtering thread until a list arrives or ten seconds pass. That
 * list becomes the filter result, which publishResults swaps into the adapter's contents. The
 * feeder's output is also handed to the base class as its observable.
 */
package com.zenvevik.android.rx

import android.content.Context
import android.widget.Filter

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

import rx.Observable
import rx.schedulers.Schedulers

import timber.log.Timber

class RxFilterableArrayAdapter<T>(context: Context, resource: Int, protected val feeder: RxFilterFeeder<T>)
    : RxArrayAdapter<T>(context, resource, feeder.output()) {

    override fun getFilter(): Filter? {

        return object: Filter() {

            override fun performFiltering(constraint: CharSequence?): FilterResults? {

                val results = FilterResults().apply {

                    constraint?.let {textToFilter ->

                        val filterText = textToFilter.toString()

                        Timber.i("Subscribing... $filterText")

                        // Capacity one: offer drops values once a list is waiting, so a list from
                        // onNext is not replaced by the empty list offered when the stream
                        // completes or is unsubscribed.
                        val readyIndicator = ArrayBlockingQueue<List<T>>(1)

                        val subscription = observable.take(1)
                                .observeOn(Schedulers.computation())
                                .doOnUnsubscribe {

                                    // used in case we unsubscribe before results come in.  Prevents
                                    // blocking.
                                    readyIndicator.offer(emptyList())
                                }
                                .subscribe(
                                        {results ->

                                            Timber.i("Got results for $filterText notifying...")
                                            readyIndicator.offer(results)
                                        },
                                        {

                                            readyIndicator.offer(emptyList())
                                        },
                                        {

                                            readyIndicator.offer(emptyList())
                                        })

                        Timber.i("Subscribed, now sending input... $filterText")
                        // Sent only after subscribing, so a list emitted in answer to this text
                        // reaches the take(1) above.
                        feeder.input(textToFilter.toString())

                        Timber.i("Waiting for results... $filterText")
                        // Blocks this filtering thread; poll yields null if nothing is offered
                        // within ten seconds.
                        val result = readyIndicator.poll(10, TimeUnit.SECONDS)

                        values = if (result != null) {

                            result
                        } else {

                            // timed out without results
                            emptyList<T>()
                        }

                        // Based on result rather than values, so a timeout gives count 0, which
                        // publishResults treats as invalidation.
                        count = result?.size ?: 0

                        subscription.unsubscribe()
                    }
                }
                return results
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {

                // The received list replaces the adapter contents, and count picks the
                // notification: three items give notifyDataSetChanged, while zero items or null
                // results give notifyDataSetInvalidated.
                clear()
                (results?.values as? List<T>)?.let {

                    addAll(it)
                }

                // If we got results, this isn't invalidated, anything less is invalidation.
                if (results != null && results.count > 0) {

                    notifyDataSetChanged()
                } else {

                    notifyDataSetInvalidated()
                }
            }
        }
    }

    /**
     * Supplies both sides of the filter: output streams lists, and input receives each constraint
     * string.
     */
    interface RxFilterFeeder<T> {

        fun output(): Observable<List<T>>

        fun input(filterText: String)
    }
}
