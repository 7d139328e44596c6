/*
 * States of a deposit as shown on the payment status screen.
 */
package com.meldalia.artist.screens

enum class PaymentStatus {
    PENDING,
    COMPLETED,
    FAILED
}
