package com.dratemex.model

/** Reply of addpaymentviaBackend: the upi://pay intent and the order it belongs to. */
data class PaymentOrderModel(
    val payment: UpiPayment = UpiPayment(),
    val returnvalue: OrderValue = OrderValue()
)

data class UpiPayment(
    val intent: String = ""
)

data class OrderValue(
    val invoice_no: String = "",
    val order_no: String = ""
)
