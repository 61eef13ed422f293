/*
 * Audio-device item listener that also implements ObserverApi over ItemListener<AudioDevice>.
 */
package app.listener

import call.audio.AudioDevice
import observer.ObserverApi

interface CompositeItemListener: ObserverApi<ItemListener<AudioDevice>>, ItemListener<AudioDevice>
