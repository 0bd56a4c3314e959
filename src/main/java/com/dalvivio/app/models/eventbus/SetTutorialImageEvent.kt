/*
 * An empty class with no state; only its type carries meaning.
 */
package com.dalvivio.app.models.eventbus

class SetTutorialImageEvent
