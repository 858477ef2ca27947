/*
 * Request with an optional all flag and id, each null unless set.
 */
package com.veltevia.staffapp.data.api

data class MarkNotificationsReadRequest(
    val all: Boolean? = null,
    val id: Int? = null
)
