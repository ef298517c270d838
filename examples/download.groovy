task('download', HttpDownload) {
    url = 'http://127.0.0.1:8000/data.zip'
    output = workPath('data.zip')
}
