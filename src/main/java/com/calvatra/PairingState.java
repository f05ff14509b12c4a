/*
 * Lists the states PairingCoordinator moves through during one pairing session.
 */
package com.calvatra;

enum PairingState { IDLE, WAITING_FOR_BUTTON, CANDIDATE_DETECTED, CONFIRMATION_REQUIRED, PAIRED, FAILED, EXPIRED }
