/*
 * Wraps a mutable list and emits the whole list through a PublishSubject after each change, so
 * subscribers see the latest contents; listen re-emits without changing the list.
 */
package com.selnotix.connect.data.models

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

internal class ObservableRxList<T> {
    val list: MutableList<T> = mutableListOf<T>()
    /**
     * A PublishSubject replays nothing, so a new subscriber gets no list until the next change or
     * listen call.
     */
    val subject: PublishSubject<List<T>> = PublishSubject.create()

    fun add(value: T) {
        list.add(value)
        subject.onNext(list)
    }

    fun addAll(value: List<T>?) {
        // Passing null throws before anything is added or emitted.
        list.addAll(value!!)
        subject.onNext(list)
    }

    fun update(position: Int, value: T) {
        list[position] = value
        subject.onNext(list)
    }

    fun remove(value: T) {
        list.remove(value)
        subject.onNext(list)
    }

    fun remove(index: Int) {
        list.removeAt(index)
        subject.onNext(list)
    }

    fun listen() {
        subject.onNext(list)
    }

    fun getObservable(): Observable<List<T>> {
        return subject
    }

    fun getCurrentList(): List<T> {
        return list
    }
}
