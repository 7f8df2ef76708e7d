/*
 * Holds a single mutable url string for binding, which defaults to a fixed URL.
 */
package com.quanelia.galileo.launcher.pojo

data class BindPojo(
    var url: String = "https://www.google.com/url?sa=i&source=images&cd=&ved=2ahUKEwj0q9T1k4bnAhVmxYUKHV0FD5QQjRx6BAgBEAQ&url=https%3A%2F%2Fwww.company.example%2F&psig=AOvVaw3oUmKgUxl3OHg83zJcLtOD&ust=1579196592175776"
)
