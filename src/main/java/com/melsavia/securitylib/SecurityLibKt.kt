package com.melsavia.securitylib
