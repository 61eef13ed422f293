package app.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.util.UUID
import logging.PriorityLogger

/**
 * Opens an RFCOMM socket to [device] for the service [uuid] (secure or insecure). [connect] blocks
 * until the link is up and returns the connected socket, or null when it fails.
 */
internal class SocketConnector(
    private val device: BluetoothDevice,
    private val secure: Boolean,
    private val adapter: BluetoothAdapter,
    private val uuid: UUID,
    private val logger: PriorityLogger?
) {
    @SuppressLint("MissingPermission")
    fun connect(): BluetoothSocket? {
        var socket: BluetoothSocket? = null
        return runCatching {
            socket = if (secure) device.createRfcommSocketToServiceRecord(uuid)
            else device.createInsecureRfcommSocketToServiceRecord(uuid)
            // Discovery slows a connection down, so it is stopped first.
            adapter.cancelDiscovery()
            socket!!.connect()
            socket
        }.onFailure {
            logger?.warn(2, message = "SocketConnector.connect | unable to connect ${device.address} with $uuid: ${it.message}")
            runCatching { socket?.close() }
        }.getOrNull()
    }
}
