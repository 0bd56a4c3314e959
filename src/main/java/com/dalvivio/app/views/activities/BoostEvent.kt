/*
 * Empty class that carries no data, only its type.
 */
package com.dalvivio.app.views.activities

class BoostEvent
