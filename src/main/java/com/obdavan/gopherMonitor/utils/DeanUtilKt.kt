package com.obdavan.gopherMonitor.utils
